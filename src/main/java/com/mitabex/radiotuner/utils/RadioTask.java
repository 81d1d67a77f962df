// The station loader type; the fragments only declare a field of it.
package com.mitabex.radiotuner.utils;

public class RadioTask {
}
