/*
 * Reports whether a type code is supported; only codes 1 and 2 return true.
 */
package net.calrizo.randomchat.android.common;

public class TypeChecker {

    public static boolean isSupportedType(int type) {
        boolean isOK = false;

        switch (type) {
            case 1:
            case 2:
                isOK = true;
                break;
        }

        return isOK;
    }
}
