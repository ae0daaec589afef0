// Stand-in for the kankan wheel widget, which no registry here serves: the framework's plain
// NumberPicker under the wheel's name; setCurrentItem turns it as a user would, telling its
// listener.
package kankan.wheel.widget;

import android.content.Context;
import android.widget.NumberPicker;

public class WheelView extends NumberPicker {

    private OnValueChangeListener listener;

    public WheelView(Context context) {
        super(context);
    }

    @Override
    public void setOnValueChangedListener(OnValueChangeListener listener) {
        this.listener = listener;
        super.setOnValueChangedListener(listener);
    }

    public void setCurrentItem(int index) {
        int old = getValue();
        setValue(index);
        if (listener != null && old != index) {
            listener.onValueChange(this, old, index);
        }
    }
}
