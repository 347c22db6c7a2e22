/*
 * Contract that exposes a source provider and builds a Substitution from two type descriptors and
 * type attributes.
 */
package unnamed;

import kotlin.reflect.jvm.internal.impl.types.TypeAttributes;

public interface TypeSubstitutorFactory {
   TypeConstructorProvider getSource();

   Substitution substitute(TypeDescriptor first, TypeDescriptor second, TypeAttributes attributes);
}
