/*
 * Holds one difference found by the comparator: a property path plus the left and right values at
 * that path, with value equality and a readable text form. Equality looks at all three fields, but
 * the hash uses only the path, so changes that differ only in their values share a hash yet stay
 * unequal. The text form expands arrays element by element, so arrays print their contents rather
 * than identity strings.
 */
package org.brametro.spring.beancomparator;

import java.util.Arrays;

import org.springframework.util.ObjectUtils;

/**
 * <p>Simple bean that holds path of property were the difference was found.</p>
 * 
 */
public class BeanChange {

    private final String propertyPath;
    private final Object leftValue;
    private final Object rightValue;

    public BeanChange(String propertyPath, Object leftValue, Object rightValue) {
        // The path is required because equals, hashCode and toString dereference it; either value
        // may be null, which marks a side where the value is missing.
        if (propertyPath == null) {
            throw new IllegalArgumentException("propertyPath is null");
        }
        this.propertyPath = propertyPath;
        this.leftValue = leftValue;
        this.rightValue = rightValue;
    }

    public String getPropertyPath() {
        return propertyPath;
    }

    public Object getLeftValue() {
        return leftValue;
    }

    public Object getRightValue() {
        return rightValue;
    }

    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof BeanChange)) {
            return false;
        }
        BeanChange other = (BeanChange)obj;
        // nullSafeEquals lets two null values count as equal, so two removals at the same path
        // with the same old value are equal changes.
        return propertyPath.equals(other.propertyPath) && ObjectUtils.nullSafeEquals(leftValue, other.leftValue)
                && ObjectUtils.nullSafeEquals(rightValue, other.rightValue);
    }

    public int hashCode() {
        // Using only the path stays consistent with equals, because equal changes always have
        // equal paths.
        return propertyPath.hashCode();
    }

    public String toString() {
        return toString("left", "right");
    }

    /**
     * With path address.city, left A and right B, the default labels give "address.city left: A,
     * right: B".
     */
    public String toString(String leftLabel, String rightLabel) {
        StringBuilder sb = new StringBuilder();
        sb.append(propertyPath);
        sb.append(' ').append(leftLabel).append(": ").append(valueToString(leftValue));
        sb.append(", ").append(rightLabel).append(": ").append(valueToString(rightValue));
        return sb.toString();
    }

    private String valueToString(Object val) {

        if (val == null) {
            return "null";
        } else if (val.getClass().isArray()) {

            Class<?> componentClass = val.getClass().getComponentType();

            // Primitive arrays cannot be cast to Object[], so each primitive component type needs
            // its own Arrays.toString overload.
            if (componentClass.isPrimitive()) {
                if (boolean.class.equals(componentClass)) {
                    return Arrays.toString((boolean[])val);
                } else if (byte.class.equals(componentClass)) {
                    return Arrays.toString((byte[])val);
                } else if (char.class.equals(componentClass)) {
                    return Arrays.toString((char[])val);
                } else if (double.class.equals(componentClass)) {
                    return Arrays.toString((double[])val);
                } else if (float.class.equals(componentClass)) {
                    return Arrays.toString((float[])val);
                } else if (int.class.equals(componentClass)) {
                    return Arrays.toString((int[])val);
                } else if (long.class.equals(componentClass)) {
                    return Arrays.toString((long[])val);
                } else if (short.class.equals(componentClass)) {
                    return Arrays.toString((short[])val);
                } else {
                    return String.valueOf(val);
                }
            } else {
                // Arrays.toString on Object[] uses String.valueOf for each element, so a nested
                // array prints as its identity string, not its contents.
                return Arrays.toString((Object[])val);
            }

        } else {
            return String.valueOf(val);
        }

    }

}
