package com.galrelor.domain;

/**
 * A class as the class listings return it.
 */
public class FavoriteClass extends ClassTypeObject {
}
