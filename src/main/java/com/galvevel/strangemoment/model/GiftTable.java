/*
 * Pairs gift prices with icon resources by index. indexOfPrice scans giftPrices linearly, so 500
 * gives 2 and an unlisted price gives -1.
 */
package com.galvevel.strangemoment.model;

import com.galvevel.strangemoment.R;

public class GiftTable {
    /**
     * Both arrays are public and mutable, and they must stay the same length for an index to be
     * valid in both.
     */
    public static int[] giftPrices = {100, 300, 500, 1000, 3000, 5000};
    public static int[] giftIcons = {R.drawable.gift_100, R.drawable.gift_300, R.drawable.gift_500, R.drawable.gift_1000, R.drawable.gift_3000, R.drawable.gift_5000};

    public static int indexOfPrice(int  price){
        for(int i=0;i<giftPrices.length;i++){
            if ( giftPrices[i] == price )
                return i;
        }
        return -1;
    }
}
