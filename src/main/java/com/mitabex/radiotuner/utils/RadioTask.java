package com.mitabex.radiotuner.utils;

/**
 * Station loader type.
 */
public class RadioTask {
}
