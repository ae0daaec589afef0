package com.weldaza.fma.server.api.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fills a model from XML by element name: element StartDateTime sets field startDateTime (ID sets
 * id), a list field takes each child element as one item, and elements without a field are
 * skipped.
 */
public class XmlReader {

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static <T> T read(String xml, Class<T> type) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        return type.cast(readObject(parser, type));
    }

    private static Field field(Class<?> type, String element) {
        String name = element.equals("ID") ? "id" : Character.toLowerCase(element.charAt(0)) + element.substring(1);
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object readObject(XmlPullParser parser, Class<?> type) throws Exception {
        Object object = type.getDeclaredConstructor().newInstance();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            Field field = field(type, parser.getName());
            if (field == null) {
                skip(parser);
            } else if (field.getType() == List.class) {
                Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    list.add(readValue(parser, itemType));
                }
                field.set(object, list);
            } else {
                field.set(object, readValue(parser, field.getType()));
            }
        }
        return object;
    }

    private static Object readValue(XmlPullParser parser, Class<?> type) throws Exception {
        if (type == String.class) {
            return parser.nextText();
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(parser.nextText());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(parser.nextText());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(parser.nextText());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(parser.nextText());
        } else if (type == Date.class) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(parser.nextText());
        }
        return readObject(parser, type);
    }

    private static void skip(XmlPullParser parser) throws Exception {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            depth += event == XmlPullParser.START_TAG ? 1 : event == XmlPullParser.END_TAG ? -1 : 0;
        }
    }
}
