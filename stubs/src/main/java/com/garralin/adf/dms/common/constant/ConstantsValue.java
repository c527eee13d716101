// Stand-in for the platform's ConstantsValue: the stored true and false flags.
package com.garralin.adf.dms.common.constant;

public final class ConstantsValue {
    public static final Integer TRUE_VALUE = 1;
    public static final Integer FALSE_VALUE = 0;

    private ConstantsValue() {
    }
}
