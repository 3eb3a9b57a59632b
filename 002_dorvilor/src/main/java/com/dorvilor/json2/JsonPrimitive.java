package com.dorvilor.json2;

import com.dorvilor.jsonutil.LazilyParsedNumber;
import com.dorvilor.jsonutil.Preconditions;

import java.math.BigInteger;

/**
 * Wraps one JSON boolean, number or string. A Character is stored as a one-character String, so it
 * reports isString() and compares equal to that string.
 */
public final class JsonPrimitive extends JsonElement {
    private static final Class<?>[] PRIMITIVE_TYPES = new Class<?>[]{int.class, long.class, short.class, float.class, double.class, byte.class, boolean.class, char.class, Integer.class, Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class, Character.class};
    private Object value;

    public JsonPrimitive(Boolean b) {
        setValue((Object) b);
    }

    public JsonPrimitive(Number number) {
        setValue((Object) number);
    }

    public JsonPrimitive(String str) {
        setValue((Object) str);
    }

    private void setValue(Object obj) {
        boolean z = true;
        if (obj instanceof Character) {
            this.value = String.valueOf(((Character) obj).charValue());
            return;
        }
        // Only numbers, strings and primitive or boxed primitive values are accepted.
        boolean z2;
        if ((obj instanceof Number) || (obj instanceof String)) {
            z2 = true;
        } else {
            // Values that are not Number or String must be a primitive or boxed primitive class,
            // or checkArgument below rejects them.
            Class cls = obj.getClass();
            Class[] clsArr = PRIMITIVE_TYPES;
            int length = clsArr.length;
            int i = 0;
            z2 = false;
            while (i < length) {
                if (clsArr[i].isAssignableFrom(cls)) {
                    z2 = true;
                    break;
                }
                i++;
            }
        }
        if (!z2) {
            z = false;
        }
        Preconditions.checkArgument(z);
        this.value = obj;
    }

    public final boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    @Override
    public final boolean booleanValue() {
        if (this.value instanceof Boolean) {
            return ((Boolean) this.value).booleanValue();
        }
        return Boolean.parseBoolean(stringValue());
    }

    public final boolean isNumber() {
        return this.value instanceof Number;
    }

    @Override
    public final Number getNumber() {
        // A string value is wrapped in a LazilyParsedNumber rather than parsed here, so numeric
        // text such as "12" can be read as a number.
        if (this.value instanceof String) {
            return new LazilyParsedNumber((String) this.value);
        }
        return (Number) this.value;
    }

    public final boolean isString() {
        return this.value instanceof String;
    }

    @Override
    public final String stringValue() {
        if (this.value instanceof Number) {
            return getNumber().toString();
        }
        if (this.value instanceof Boolean) {
            return ((Boolean) this.value).toString();
        }
        return (String) this.value;
    }

    @Override
    public final double doubleValue() {
        if (this.value instanceof Number) {
            return getNumber().doubleValue();
        }
        return Double.parseDouble(stringValue());
    }

    @Override
    public final long longValue() {
        if (this.value instanceof Number) {
            return getNumber().longValue();
        }
        // A Boolean reaches parseLong as "true" or "false" and throws NumberFormatException; the
        // same holds for parseInt and parseDouble.
        return Long.parseLong(stringValue());
    }

    @Override
    public final int intValue() {
        if (this.value instanceof Number) {
            return getNumber().intValue();
        }
        return Integer.parseInt(stringValue());
    }

    @Override
    public final int hashCode() {
        if (this.value == null) {
            return 31;
        }
        // Integral values hash by their long value, so Integer 7 and Long 7 hash alike, which
        // matches equals below. Other numbers hash by double bits, so Float 1.5 and Double 1.5
        // also agree.
        if (isIntegral(this)) {
            long longValue = getNumber().longValue();
            return (int) (longValue ^ (longValue >>> 32));
        } else if (!(this.value instanceof Number)) {
            return this.value.hashCode();
        } else {
            long doubleToLongBits = Double.doubleToLongBits(getNumber().doubleValue());
            return (int) (doubleToLongBits ^ (doubleToLongBits >>> 32));
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean z = false;
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JsonPrimitive jsonPrimitive = (JsonPrimitive) obj;
        if (this.value == null) {
            if (jsonPrimitive.value == null) {
                z = true;
            }
            return z;
        } else if (isIntegral(this) && isIntegral(jsonPrimitive)) {
            if (getNumber().longValue() == jsonPrimitive.getNumber().longValue()) {
                z = true;
            }
            return z;
        } else if (!(this.value instanceof Number) || !(jsonPrimitive.value instanceof Number)) {
            return this.value.equals(jsonPrimitive.value);
        } else {
            double doubleValue = getNumber().doubleValue();
            double doubleValue2 = jsonPrimitive.getNumber().doubleValue();
            // NaN == NaN is false in Java, so this explicit check makes a NaN primitive equal to
            // itself and keeps equals reflexive.
            if (doubleValue == doubleValue2 || (Double.isNaN(doubleValue) && Double.isNaN(doubleValue2))) {
                z = true;
            }
            return z;
        }
    }

    /**
     * BigInteger, Long, Integer, Short and Byte count as integral. Float, Double and every other
     * Number type compare by double value.
     */
    private static boolean isIntegral(JsonPrimitive jsonPrimitive) {
        if (jsonPrimitive.value instanceof Number) {
            Number number = (Number) jsonPrimitive.value;
            return (number instanceof BigInteger) || (number instanceof Long) || (number instanceof Integer) || (number instanceof Short) || (number instanceof Byte);
        } else {
            return false;
        }
    }
}
