package unnamed;

/** The substitution TypeSubstitutorFactory builds from two type descriptors. */
public interface Substitution {
}
