/*
 * Binds a guide card's title and footer texts and sends footer taps to the card. With no card,
 * both texts are passed null.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard;

/** A guide card's frame: title and footer link; its content views go into guide_card_contents. */
public class GuideCardBaseBindingImpl extends SimpleBindingImpl {
    private final TextView title;
    private final TextView footer;
    private GuideCard mCard;

    public GuideCardBaseBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        // Three slots: the root at 0, then title and footer. They are looked up after the super
        // call, and no fields are observed.
        Object[] b = mapBindings(c, root, 3, null, null);
        title = (TextView) b[1];
        footer = (TextView) b[2];
        // Reads mCard at tap time, so a card set later still gets the tap. Before that, taps are
        // ignored.
        footer.setOnClickListener(v -> {
            if (mCard != null) mCard.onFooterClick(v);
        });
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.card) return false;
        mCard = (GuideCard) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        setTextOrGone(title, mCard == null ? null : mCard.getTitle());
        setTextOrGone(footer, mCard == null ? null : mCard.getFooter());
    }
}
