// Stand-in for the app's compat activity base class, kept under its shortened name b.b.k.l
// (an AppCompatActivity). It holds only what MainActivity calls, on top of the platform Activity.
package b.b.k;

import android.app.ActionBar;
import android.app.Activity;

public class l extends Activity {

  // The activity's action bar, as the compat base hands it out.
  public Bar l() {
    return new Bar(getActionBar());
  }

  // Invalidates the options menu, as supportInvalidateOptionsMenu does.
  public void q() {
    invalidateOptionsMenu();
  }

  public static class Bar {
    private final ActionBar actionBar;

    Bar(ActionBar actionBar) {
      this.actionBar = actionBar;
    }

    // Hides the action bar, so the page gets the whole screen.
    public void d() {
      if (actionBar != null) {
        actionBar.hide();
      }
    }
  }
}
