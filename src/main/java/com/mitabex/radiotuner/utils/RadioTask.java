// Stands in for the missing station loader; the fragments only declare a field of this type.
package com.mitabex.radiotuner.utils;

public class RadioTask {
}
