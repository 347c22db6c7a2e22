/*
 * A shared single-argument function that casts its argument to ValueDescriptor and returns that
 * descriptor's type. An argument of any other type throws ClassCastException.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.reflect.jvm.internal.impl.descriptors.ValueDescriptor;

public final class TypeSelector extends Lambda implements Function1 {
   public static final TypeSelector INSTANCE = new TypeSelector();

   public TypeSelector() {
      super(1);
   }

   @Override
   public final Object invoke(Object descriptor) {
      return ((ValueDescriptor)descriptor).getType();
   }
}
