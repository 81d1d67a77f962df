// Stands in for the in-app-update helper library's Constants.
package eu.dkaratzas.android.inapp.update;

public class Constants {

    public enum UpdateMode {
        FLEXIBLE, IMMEDIATE
    }
}
