/*
 * Binds a person card from a PersonViewModel. setVariable stores the model and marks the binding
 * dirty. bindViews then loads the avatar, falling back to initials built from the first and last
 * name, and fills the text fields, hiding any that have no text. It also makes a tap on the root
 * open the person's page. Subclasses reuse this class for layouts that may lack the title and
 * organization views.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonViewModel;
import com.pelnenix.bearing.client.util.BindingAdaptersKt;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

/**
 * A person: avatar, name and, where the layout has them (bindings 3 and 4), title and organization.
 * A tap opens the person's page.
 */
public class GuideCardPersonBaseBindingImpl extends SimpleBindingImpl {
    private final View root;
    private final PersonAvatarPendingImageLayout avatar;
    private final TextView name;
    private final TextView title;
    private final TextView organization;
    private PersonViewModel mViewModel;

    public GuideCardPersonBaseBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        // Five slots. Indices 3 and 4 are null when the layout has no title or organization view,
        // so those fields stay null and bindViews checks them.
        Object[] b = mapBindings(c, root, 5, null, null);
        this.root = root;
        avatar = (PersonAvatarPendingImageLayout) b[1];
        name = (TextView) b[2];
        title = (TextView) b[3];
        organization = (TextView) b[4];
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.viewModel) return false;
        mViewModel = (PersonViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        PersonViewModel vm = mViewModel;
        // Without a view model the views keep their previous content and click listener.
        if (vm == null) return;
        BindingAdaptersKt.loadAvatarImage(avatar, vm.getImageUrl(), BindingAdaptersKt.initials(vm.getFirstName(), vm.getLastName()));
        setTextOrGone(name, vm.getDisplayName());
        if (title != null) setTextOrGone(title, vm.getTitle());
        if (organization != null) setTextOrGone(organization, vm.getOrganization());
        root.setOnClickListener(vm::navigateToDetailPage);
    }
}
