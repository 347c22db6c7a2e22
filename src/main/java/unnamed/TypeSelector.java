package unnamed;

/**
 * A stateless function returning the type of a ValueDescriptor. Any other argument throws
 * ClassCastException.
 */
public final class TypeSelector extends LambdaBase implements UnaryFunction {
   public static final TypeSelector INSTANCE = new TypeSelector();

   public TypeSelector() {
      super(1);
   }

   @Override
   public final Object invoke(Object descriptor) {
      return ((ValueDescriptor)descriptor).getType();
   }
}
