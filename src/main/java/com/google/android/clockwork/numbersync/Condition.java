/*
 * A predicate over whatever object an ObjectHolder currently holds, plus two flags that callers
 * read: hard, and ignore same backend instances if a value exists. The flags never affect isMet.
 * isMet reads the holder on every call, so its answer follows later loads. Two factories build the
 * common checks: the object is present, and a Relationship has status ON.
 */
package com.google.android.clockwork.numbersync;

import com.google.android.clockwork.numbersync.api.Relationship;

public abstract class Condition<T extends IPersistable> {
  private ObjectHolder<T> mHolder;
  private boolean mHard;
  private boolean mIgnoreSameBackendInstancesIfHaveValue;

  public Condition(ObjectHolder<T> holder) {
    mHolder = holder;
  }

  public ObjectHolder<T> getHolder() {
    return mHolder;
  }

  /** @return Whether the object meets its condition. */
  public boolean isMet() {
    return meetsCondition(mHolder.getObject());
  }

  /**
   * Holders are compared by identity, so an equal but distinct holder does not match.
   */
  public boolean isFor(ObjectHolder holder) {
    return holder == mHolder;
  }

  public boolean isHard() {
    return mHard;
  }

  public void setHard(boolean hard) {
    mHard = hard;
  }

  /**
   * Marks this condition to ignore same backend instances if a value is already present.
   */
  public Condition andIgnoreSameBackendInstancesIfHaveValue() {
    // Returns this so the call can be chained onto a factory result; the raw return type drops the
    // type parameter.
    mIgnoreSameBackendInstancesIfHaveValue = true;
    return this;
  }

  public boolean getIgnoreSameBackendInstancesIfHaveValue() {
    return mIgnoreSameBackendInstancesIfHaveValue;
  }

  protected abstract boolean meetsCondition(T object);

  public static <O extends IPersistable> Condition<O> isLoaded(ObjectHolder<O> holder) {
    return new Condition<O>(holder) {
      @Override
      protected boolean meetsCondition(O object) {
        return object != null;
      }
    };
  }

  public static Condition<Relationship> relationshipIsOn(ObjectHolder<Relationship> holder) {
    return new Condition<Relationship>(holder) {
      @Override
      protected boolean meetsCondition(Relationship relationship) {
        // A null relationship counts as not met instead of throwing.
        return relationship != null && relationship.getStatus() == Relationship.Status.ON;
      }
    };
  }
}
