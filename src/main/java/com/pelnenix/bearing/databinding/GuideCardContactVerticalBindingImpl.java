package com.pelnenix.bearing.databinding;

/** A contact tile (or the "view all" tile): avatar over name (guide_card_contact_vertical). */
public class GuideCardContactVerticalBindingImpl extends GuideCardPersonBaseBindingImpl {
    /**
     * All binding is inherited; the base skips title and organization when the layout lacks them.
     */
    public GuideCardContactVerticalBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View root) {
        super(c, root);
    }
}
