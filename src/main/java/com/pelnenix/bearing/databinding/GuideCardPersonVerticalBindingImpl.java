package com.pelnenix.bearing.databinding;

/** A person tile in a horizontal strip: avatar over name (guide_card_person_vertical). */
public class GuideCardPersonVerticalBindingImpl extends GuideCardPersonBaseBindingImpl {
    /**
     * All binding is inherited; this layout has only avatar and name.
     */
    public GuideCardPersonVerticalBindingImpl(androidx.databinding.DataBindingComponent c, android.view.View root) {
        super(c, root);
    }
}
