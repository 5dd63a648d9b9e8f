package issf.issfnews.android.content;

/**
 * Notifies the listener when the screen becomes immediate and when it stops being immediate.
 */
public interface OnImmediateScreenChangeListener
{
    void onImmediateScreenEnter();

    void onImmediateScreenExit();
}
