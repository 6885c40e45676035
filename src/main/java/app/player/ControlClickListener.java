package app.player;

import app.web.tasks.ClickAction;

import android.view.View;

/** Executa a ação quando a view é tocada. */
public final class ControlClickListener implements View.OnClickListener {
    public final k1.a_2 fn;
    /**
     * The tapped View is ignored; every tap runs the same action.
     */
    public ControlClickListener(ClickAction fn) { this.fn = fn; }
    @Override public void onClick(View v) { fn.a(); }
}
