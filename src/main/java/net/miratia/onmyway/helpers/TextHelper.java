/*
 * Picks the localized phrase for how many people are tracking, with separate strings for zero,
 * one, two to four, and more. The last two cases put the count in front, as in "3 " followed by
 * the two-to-four text.
 */
package net.miratia.onmyway.helpers;

import net.miratia.onmyway.OnMyWayApplication;
import net.miratia.onmyway.R;

public class TextHelper {
    public static String trackingPeople(int count) {
        if(count==0)
            return OnMyWayApplication.getAppContext().getResources().getString(R.string.text_helper_no_one_is_tracking);
        if(count==1)
            return OnMyWayApplication.getAppContext().getResources().getString(R.string.text_helper_1_person_is_tracking);
        // Negative counts also fall to the last line, so -1 gives "-1 " followed by the text for
        // more people.
        if(count>=2 && count<=4)
            return count+" "+OnMyWayApplication.getAppContext().getResources().getString(R.string.text_helper_2_4_people_are_tracking);
        return count+" "+OnMyWayApplication.getAppContext().getResources().getString(R.string.text_helper_more_people_are_tracking);
    }
}
