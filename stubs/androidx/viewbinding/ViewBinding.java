// Stand-in for androidx.viewbinding's ViewBinding, which no registry here serves: the one
// member that the project's binding classes implement.
package androidx.viewbinding;

import android.view.View;

/** A binding class of a layout: it hands out the layout's root view. */
public interface ViewBinding {
    View getRoot();
}
