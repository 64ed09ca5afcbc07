// Stand-in for Google Play services' AutocompletePrediction: a known place that matched the query; the given style marks the matched words.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.Locale;

public class AutocompletePrediction {

    private final Place place;
    private final String[] words;

    AutocompletePrediction(Place place, String[] words) {
        this.place = place;
        this.words = words;
    }

    public String getPlaceId() {
        return place.id;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(place.name, matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(place.address, matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(place.name + ", " + place.address, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        if (matchStyle == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        // Only the first place each query word occurs is marked, found by substring search; Play
        // services marks the match ranges its server returns.
        for (String word : words) {
            int start = lower.indexOf(word);
            if (start >= 0) {
                styled.setSpan(CharacterStyle.wrap(matchStyle), start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return styled;
    }
}
