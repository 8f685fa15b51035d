/*
 * Recursively walks two object graphs side by side and collects a BeanChange for each point where
 * they differ, keyed by a dotted and bracketed property path. The fluent setters configure the
 * comparator before compare is called. compare starts the recursion with an empty path and the
 * configured property editor registry, which is used only to render map keys as text.
 * compareIntern picks a strategy from the left value's runtime class: value types compare with
 * equals, arrays as a whole, sets by membership, other iterables by position, maps by key, and
 * anything else as a bean whose readable properties are recursed into. Each call returns a fresh
 * list that its caller merges.
 */
package org.brametro.spring.beancomparator;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.FatalBeanException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.PropertyEditorRegistry;

/**
 * <p>Compares two identical classes and searchs for properties with different values. If a propertiy
 * is of complex type, e.g. a bean, this bean is handled as all other beans.</p>
 * 
 */
public class BeanComparator {

    /**
     * When false, a class mismatch at a node is reported as one change holding the two Class
     * objects, and that subtree is not descended.
     */
    private boolean ignoreClassDifferences = false;

    /**
     * When true, BigDecimals are compared with compareTo, so 1.0 and 1.00 match; otherwise equals
     * treats their different scales as a difference.
     */
    private boolean ignoreTrailingZeroes = false;

    /**
     * Created without Spring's default editors, so findCustomEditor only finds editors registered
     * on it; it is consulted only to turn map keys into path text.
     */
    private PropertyEditorRegistry propEdiReg = new BeanWrapperImpl(false);

    /**
     * <p>Defines that class differences should be ignored.</p>
     * 
     * @return <p>self</p>
     */
    public BeanComparator ignoreClassDifferences() {
        this.ignoreClassDifferences = true;
        return this;
    }

    /**
     * <p>Defines that trailing zeroes in big decimal values should be ignored.</p>
     * 
     * @return <p>self</p>
     */
    public BeanComparator ignoreTrailingZeroes() {
        this.ignoreTrailingZeroes = true;
        return this;
    }

    /**
     * <p>Defines the bean wrapper instance to be used.</p>
     * 
     * @param propEdiReg
     *            <p>property editor registry to be used</p>
     * @return <p>self</p>
     */
    public BeanComparator useWrapper(PropertyEditorRegistry propEdiReg) {
        // The registry is passed unchanged through every recursive call of later compare runs.
        this.propEdiReg = propEdiReg;
        return this;
    }

    /**
     * <p>Compares the two given objects.</p>
     * 
     * @param beanLeft
     *            <p>left bean</p>
     * @param beanRight
     *            <p>right bean</p>
     * @return <p>list of the properties where differences were found</p>
     */
    public List<BeanChange> compare(Object beanLeft, Object beanRight) {
        // An empty parent path makes top-level properties get bare names such as name rather than
        // .name.
        return compareIntern(propEdiReg, "", beanLeft, beanRight);
    }

    @SuppressWarnings("unchecked")
    private List<BeanChange> compareIntern(PropertyEditorRegistry propEdiReg, String parentPath, Object left,
            Object right) {

        List<BeanChange> changes = new ArrayList<BeanChange>();

        // Nulls are handled first so that later steps can call getClass and equals; two nulls give
        // no change, and one null gives a change at the current path holding the other value.
        if (left == null) {
            if (right == null) {
                return changes;
            } else {
                changes.add(new BeanChange(parentPath, null, right));
                return changes;
            }
        } else if (right == null) {
            changes.add(new BeanChange(parentPath, left, null));
            return changes;
        }

        Class<?> leftClass = left.getClass();
        Class<?> rightClass = right.getClass();

        // java.sql.Date is mapped to java.util.Date for the class check, so mixing the two is not
        // a class difference by itself; the values are still compared with equals below.
        if (java.sql.Date.class.equals(leftClass)) {
            leftClass = java.util.Date.class;
        }
        if (java.sql.Date.class.equals(rightClass)) {
            rightClass = java.util.Date.class;
        }

        if (!ignoreClassDifferences && !leftClass.equals(rightClass)) {
            changes.add(new BeanChange(parentPath, leftClass, rightClass));
            return changes;
        }

        // Only the left class chooses the strategy; with ignoreClassDifferences set, the right
        // value is cast as if it had that type.
        Class<?> propertyClass = leftClass;

        if (BigDecimal.class.isAssignableFrom(propertyClass)) {
            if (ignoreTrailingZeroes) {
                // Example: 2.50 against 2.5 gives compareTo 0, so no change, while equals is false
                // because the scales 2 and 1 differ.
                if (((BigDecimal)left).compareTo((BigDecimal)right) != 0) {
                    changes.add(new BeanChange(parentPath, left, right));
                }
            } else {
                if (!((BigDecimal)left).equals(right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                }
            }
        } else if (URL.class.isAssignableFrom(propertyClass)) {
            URL leftUrl = (URL)left;
            URL rightUrl = (URL)right;
            // URLs are compared by their text form, which avoids URL.equals and its host name
            // resolution.
            if (!leftUrl.toExternalForm().equals(rightUrl.toExternalForm())) {
                changes.add(new BeanChange(parentPath, left, right));
            }
        } else if (propertyClass.isPrimitive() || propertyClass.isEnum() || String.class.equals(propertyClass)
                || Character.class.equals(propertyClass) || Boolean.class.equals(propertyClass)
                || Number.class.isAssignableFrom(propertyClass) || java.util.Date.class.isAssignableFrom(propertyClass)) {
            // Leaf values such as strings, enums, numbers, wrappers and dates are reported whole;
            // there is no descent into them.
            if (!left.equals(right)) {
                changes.add(new BeanChange(parentPath, left, right));
            }
        } else if (propertyClass.isArray()) {

            Class<?> componentClass = propertyClass.getComponentType();

            // A differing array is reported as one change for the whole array, not per element;
            // primitive arrays need the typed Arrays.equals overloads.
            if (componentClass.isPrimitive()) {
                // convenient: in java array.equals works as expected :-)
                if (boolean.class.equals(componentClass) && !Arrays.equals((boolean[])left, (boolean[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (byte.class.equals(componentClass) && !Arrays.equals((byte[])left, (byte[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (char.class.equals(componentClass) && !Arrays.equals((char[])left, (char[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (double.class.equals(componentClass) && !Arrays.equals((double[])left, (double[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (float.class.equals(componentClass) && !Arrays.equals((float[])left, (float[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (int.class.equals(componentClass) && !Arrays.equals((int[])left, (int[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (long.class.equals(componentClass) && !Arrays.equals((long[])left, (long[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                } else if (short.class.equals(componentClass) && !Arrays.equals((short[])left, (short[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                }
            } else {
                // deepEquals recurses into nested arrays but compares other elements with their
                // own equals, not with this comparator's rules.
                if (!Arrays.deepEquals((Object[])left, (Object[])right)) {
                    changes.add(new BeanChange(parentPath, left, right));
                }
            }

        } else if (java.util.Set.class.isAssignableFrom(propertyClass)) {

            // Each element is matched by searching the other set for any element that
            // compareIntern finds identical, so matching follows this comparator's rules rather
            // than the elements' equals, at the cost of a full comparison per pair. Unmatched
            // elements are reported at the set's own path with the other side null.
            Set<Object> setLeft = (Set<Object>)left;
            Set<Object> setRight = (Set<Object>)right;

            // check setLeft for values, which do not exist in setRight
            for (Object objLeft : setLeft) {
                boolean found = false;
                for (Object objRight : setRight) {
                    // The returned list is only tested for emptiness, so the path passed here
                    // never appears in the result.
                    List<BeanChange> chgs = compareIntern(propEdiReg, parentPath, objLeft, objRight);
                    if (chgs.isEmpty()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    changes.add(new BeanChange(parentPath, objLeft, null)); // no indexed path
                }
            }

            // check setRight for values, which do not exist in setLeft
            for (Object objRight : setRight) {
                boolean found = false;
                for (Object objLeft : setLeft) {
                    List<BeanChange> chgs = compareIntern(propEdiReg, parentPath, objLeft, objRight);
                    if (chgs.isEmpty()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    changes.add(new BeanChange(parentPath, null, objRight)); // no indexed path
                }
            }

        } else if (java.lang.Iterable.class.isAssignableFrom(propertyClass)) {

            // Non-set iterables such as lists are paired by position. Example: left [a, b, c] and
            // right [a, x] give path[1] for b against x, and path[2] with c and null.
            Iterable<Object> iterableLeft = (Iterable<Object>)left;
            Iterable<Object> iterableRight = (Iterable<Object>)right;

            Iterator<Object> itLeft = iterableLeft.iterator();
            Iterator<Object> itRight = iterableRight.iterator();

            int indexedIndex = 0;

            while (itLeft.hasNext() && itRight.hasNext()) {
                Object itObjectLeft = itLeft.next();
                Object itObjectRight = itRight.next();
                changes.addAll(compareIntern(propEdiReg, parentPath + "[" + indexedIndex + "]", itObjectLeft,
                        itObjectRight));
                indexedIndex++;
            }

            // Both tail loops start at the first unpaired index; at most one of them runs, because
            // the paired loop stops when either iterator runs out.
            int indexedIndexLeftOnly = indexedIndex;
            while (itLeft.hasNext()) {
                Object itObjectLeft = itLeft.next();
                changes.add(new BeanChange(parentPath + "[" + indexedIndexLeftOnly + "]", itObjectLeft, null));
                indexedIndexLeftOnly++;
            }

            int indexedIndexRightOnly = indexedIndex;
            while (itRight.hasNext()) {
                Object itObjectRight = itRight.next();
                changes.add(new BeanChange(parentPath + "[" + indexedIndexRightOnly + "]", null, itObjectRight));
                indexedIndexRightOnly++;
            }

        } else if (java.util.Map.class.isAssignableFrom(propertyClass)) {

            // Keys are looked up in the other map with containsKey and get, so key matching uses
            // the maps' own equality, not this comparator.
            Map<Object, Object> mapLeft = (Map<Object, Object>)left;
            Map<Object, Object> mapRight = (Map<Object, Object>)right;

            // check mapLeft for values, which do not exist in mapRight
            for (Map.Entry<Object, Object> mapEntry : mapLeft.entrySet()) {

                Object keyLeft = mapEntry.getKey();
                Object entryValueLeft = mapEntry.getValue();

                // lookup property editor
                String keyLeftStr = String.valueOf(keyLeft);
                // If the registry has a custom editor for the key's class, its getAsText result is
                // used in the path; otherwise String.valueOf is used, and a null key shows as
                // null.
                PropertyEditor keyLeftEditor = keyLeft == null ? null : propEdiReg.findCustomEditor(keyLeft.getClass(), null);
                if (keyLeftEditor != null) {
                    keyLeftEditor.setValue(keyLeft);
                    // use string representation provided by propertyEditor
                    keyLeftStr = keyLeftEditor.getAsText();
                }

                // A key missing on the right with a null left value falls to the else branch,
                // where get yields null and the both-null check skips it, so an absent entry and a
                // null-valued entry count as equal.
                if (!mapRight.containsKey(keyLeft) && entryValueLeft != null) {
                    changes.add(new BeanChange(parentPath + "[" + keyLeftStr + "]", entryValueLeft, null));
                } else {
                    Object entryValueRight = mapRight.get(keyLeft);
                    if (entryValueLeft != null || entryValueRight != null) {
                        // Keys present on both sides are compared only in this first loop; the
                        // second loop only reports keys absent on the left.
                        changes.addAll(compareIntern(propEdiReg, parentPath + "[" + keyLeftStr + "]", entryValueLeft,
                                entryValueRight));
                    }
                }

            }

            // check mapRight for values, which do not exist in mapLeft
            for (Map.Entry<Object, Object> mapEntry : mapRight.entrySet()) {

                Object keyRight = mapEntry.getKey();
                Object entryValueRight = mapEntry.getValue();

                // lookup property editor
                String keyRightStr = String.valueOf(keyRight);
                PropertyEditor keyRightEditor = keyRight == null ? null : propEdiReg.findCustomEditor(keyRight.getClass(), null);
                if (keyRightEditor != null) {
                    keyRightEditor.setValue(keyRight);
                    // use string representation provided by propertyEditor
                    keyRightStr = keyRightEditor.getAsText();
                }

                // As on the left, a right-only key with a null value gives no change.
                if (!mapLeft.containsKey(keyRight) && entryValueRight != null) {
                    changes.add(new BeanChange(parentPath + "[" + keyRightStr + "]", null, entryValueRight));
                }
            }

        } else {

            boolean atLeastOnePropertyCompared = false;

            // handle this class as a bean that should be examined
            BeanWrapper subBeanWrapper = PropertyAccessorFactory.forBeanPropertyAccess(left);
            // Descriptors come from the left object, and each read Method is invoked on the right
            // object too, so the right object must be an instance of the declaring class or invoke
            // throws IllegalArgumentException.
            PropertyDescriptor[] descriptors = subBeanWrapper.getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {

                String propertyName = descriptors[i].getName();
                // Example: parent address and property city give address.city; under a list
                // element the path becomes items[0].name.
                String propertyPath = (parentPath.length() > 0) ? parentPath + "." + propertyName : propertyName;

                // The class property from getClass is skipped; class differences were already
                // handled above.
                if ("class".equals(propertyName)) {
                    continue;
                }

                Method readMethod = descriptors[i].getReadMethod();
                if (readMethod != null) {
                    try {
                        // Set for every readable property even when it then matches, so only
                        // objects with no readable property besides class reach the equals check
                        // below.
                        atLeastOnePropertyCompared = true;
                        Object valueLeft = readMethod.invoke(left);
                        Object valueRight = readMethod.invoke(right);

                        changes.addAll(compareIntern(propEdiReg, propertyPath, valueLeft, valueRight));

                    } catch (IllegalArgumentException e) {
                        // Reflection failures are wrapped in Spring's unchecked
                        // FatalBeanException, which ends the whole comparison without a partial
                        // result.
                        throw new FatalBeanException("Could not compare beans", e);
                    } catch (IllegalAccessException e) {
                        throw new FatalBeanException("Could not compare beans", e);
                    } catch (InvocationTargetException e) {
                        throw new FatalBeanException("Could not compare beans", e);
                    }
                }
            }

            // handle corner-case of class that does not contain any properties
            if (!atLeastOnePropertyCompared && !left.equals(right)) {
                // For example, an object with no getters is compared with its own equals and
                // reported whole at the current path.
                changes.add(new BeanChange(parentPath, left, right));
            }

        }

        return changes;
    }

}
