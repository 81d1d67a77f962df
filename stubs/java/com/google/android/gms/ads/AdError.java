// Stands in for AdMob's AdError (the stand-in ads never fail).
package com.google.android.gms.ads;

public class AdError {
}
