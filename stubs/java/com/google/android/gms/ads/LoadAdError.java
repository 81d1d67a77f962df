// Stands in for AdMob's LoadAdError (the stand-in loads never fail).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
