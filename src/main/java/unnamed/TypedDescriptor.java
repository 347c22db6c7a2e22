/*
 * A TypeDescriptor that also reports its KotlinType.
 */
package unnamed;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public interface TypedDescriptor extends TypeDescriptor {
   KotlinType getType();
}
