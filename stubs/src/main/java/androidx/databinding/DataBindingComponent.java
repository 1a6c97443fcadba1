// Stand-in for androidx.databinding:databinding-runtime DataBindingComponent (no binding-adapter instances needed).
package androidx.databinding;

public interface DataBindingComponent {
}
