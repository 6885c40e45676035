package app.player;


import android.view.View;

/** Executa a ação quando a view é tocada. */
public final class ControlClickListener implements View.OnClickListener {
    public final kotlin.jvm.functions.Function0 fn;
    /**
     * The tapped View is ignored; every tap runs the same action.
     */
    public ControlClickListener(kotlin.jvm.functions.Function0 fn) { this.fn = fn; }
    @Override public void onClick(View v) { fn.invoke(); }
}
