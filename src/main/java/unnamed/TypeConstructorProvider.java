package unnamed;

/** A source of type constructors (TypeSubstitutorFactory.getSource). */
public interface TypeConstructorProvider {
}
