// A small working replacement for the picker library's constants, written from PickerAdapter.
package com.sangcomz.fishbun.common;

public class Constants {

    public enum BundleKey {
        POSITION
    }
}
