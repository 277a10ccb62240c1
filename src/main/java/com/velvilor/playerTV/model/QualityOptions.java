/*
 * Stream quality choices, each carrying the string resource id of its display label.
 */
package com.velvilor.playerTV.model;

import com.velvilor.playerTV.R;

public enum QualityOptions {

    Auto(R.string.qty_auto),
    Low(R.string.qty_low),
    Mid(R.string.qty_mid),
    Hi(R.string.qty_hi);

    public int nameId;

    QualityOptions(int name){
        this.nameId = name;
    }
}
