// Stands in for the rating-dialog library's RatingThreshold: the lowest star count that opens the store.
package com.suddenh4x.ratingdialog.preferences;

public enum RatingThreshold {
    ONE, TWO, THREE, FOUR, FIVE
}
