package runtime;

/**
 * Base of the function objects; arity is the number of arguments they take.
 */
public abstract class FunctionImpl {
    public final int arity;

    public FunctionImpl(int arity) {
        this.arity = arity;
    }
}
