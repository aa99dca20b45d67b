/*
 * Wraps one of three static calls as a Runnable: the constructor stores a target object and a kind
 * code, and run() casts the target to the type that kind expects before passing it on.
 */
package app.dispatch;

import androidx.fragment.app.FragmentActivity;

import com.alvavex.svenbenny.whitelabelapplication.AlvaVexLoginDialogInterface;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment;
import com.alvavex.svenbenny.whitelabelapplication.fragments.issues.AllIssueFragment$onCreate$1;
import com.alvavex.svenbenny.whitelabelapplication.tabLayouts.LibraryTabChildAdapter;

public final class DispatchRunnable implements Runnable {
    // Selects which action run() performs on the target
    public final int kind;
    /**
     * Typed as Object, so a target that does not match kind fails only when run() casts it, with a
     * ClassCastException.
     */
    public final Object target;

    public DispatchRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Kind 0 and kind 1 each pick one case; any other value, such as 2 or -1, falls to the
        // default, so the target must then be a FragmentActivity.
        switch (this.kind) {
            case 0:
                AlvaVexLoginDialogInterface.reloadLoginUrl((AlvaVexLoginDialogInterface) this.target);
                return;
            case 1:
                AllIssueFragment$onCreate$1.apply((AllIssueFragment) this.target);
                return;
            default:
                LibraryTabChildAdapter.ChildViewHolder.launch((FragmentActivity) this.target);
                return;
        }
    }
}
