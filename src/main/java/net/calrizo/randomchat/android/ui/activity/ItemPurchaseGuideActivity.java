package net.calrizo.randomchat.android.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Minimal: the class ChatActivity needs to compile. The item purchase guide is left to random
 * chat part 2.
 */
public class ItemPurchaseGuideActivity extends FragmentActivity {
}
