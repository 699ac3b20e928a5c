package androidx.databinding;

/**
 * Component interface that the data-binding compiler writes for the app. Every binding adapter here
 * is static, so it has no members.
 */
public interface DataBindingComponent {
}
