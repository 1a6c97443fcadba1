/*
 * Binds the secure login prompt from a SecureLoginPromptViewModel set under the secureViewModel
 * id, so setVariable rejects viewModel and any other id. bindViews shows the event name and loads
 * the event icon. The login button's listener is set once and reads the model when tapped, doing
 * nothing if none is set.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.pelnenix.bearing.BR;
import com.pelnenix.bearing.client.account.SecureLoginPromptViewModel;
import com.pelnenix.bearing.client.util.ImageLoader;

/** Variable secureViewModel: shows the event's icon and name; the button starts the login. */
public class SecureLoginPromptBindingImpl extends SimpleBindingImpl {
    private final ImageView icon;
    private final TextView name;
    private SecureLoginPromptViewModel mSecureViewModel;

    public SecureLoginPromptBindingImpl(DataBindingComponent c, View root) {
        super(c, root, 0);
        // Four slots; slot 3 is the login button, used only for its click listener and not kept as
        // a field.
        Object[] b = mapBindings(c, root, 4, null, null);
        icon = (ImageView) b[1];
        name = (TextView) b[2];
        ((View) b[3]).setOnClickListener(v -> {
            if (mSecureViewModel != null) mSecureViewModel.login();
        });
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != BR.secureViewModel) return false;
        mSecureViewModel = (SecureLoginPromptViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected void bindViews() {
        SecureLoginPromptViewModel vm = mSecureViewModel;
        // Without a model the name and icon keep what they showed before.
        if (vm == null) return;
        TextViewBindingAdapter.setText(name, vm.getEventName());
        ImageLoader.loadImage(new DrawableImageViewTarget(icon), vm.getEventIconUrl(), new ImageLoader.Options());
    }
}
