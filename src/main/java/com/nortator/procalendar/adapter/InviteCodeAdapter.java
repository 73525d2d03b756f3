/*
 * Names a MultiTypeAdapter subtype for invite codes that adds no members.
 */
package com.nortator.procalendar.adapter;

import com.nortator.baselib.adapter.mutitype.MultiTypeAdapter;

public class InviteCodeAdapter extends MultiTypeAdapter {
}
