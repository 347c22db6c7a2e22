package unnamed;

/** A descriptor of a type; TypedDescriptor adds its KotlinType. */
public interface TypeDescriptor {
}
