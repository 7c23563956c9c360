package androidx.databinding;

/**
 * The interface Android's data-binding build generates for the binding adapters of a module. This
 * module declares none, so it is empty, as the generated one would be.
 */
public interface DataBindingComponent {
}
