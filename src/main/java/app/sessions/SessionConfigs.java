/*
 * Immutable holder for five nullable session settings, with value-based equals, hashCode and
 * toString. Two instances holding the same settings, nulls included, compare equal and hash alike.
 */
package app.sessions;

import kotlin.jvm.internal.Intrinsics;

public final class SessionConfigs {
  private final Double sessionSamplingRate;
  private final Integer cacheDuration;
  private final Long cacheUpdatedTime;
  private final Boolean sessionEnabled;
  private final Integer sessionRestartTimeout;

  /**
   * Arguments arrive in the order enabled, sampling rate, restart timeout, cache duration, cache
   * updated time, which differs from the order the fields are declared in.
   */
  public SessionConfigs(
      Boolean bool, Double d, Integer num, Integer num2, Long l) {
    this.sessionEnabled = bool;
    this.sessionSamplingRate = d;
    this.sessionRestartTimeout = num;
    this.cacheDuration = num2;
    this.cacheUpdatedTime = l;
  }

  public Integer getCacheDuration() {
    return cacheDuration;
  }

  public Long getCacheUpdatedTime() {
    return cacheUpdatedTime;
  }

  public Boolean getSessionEnabled() {
    return sessionEnabled;
  }

  public Integer getSessionRestartTimeout() {
    return sessionRestartTimeout;
  }

  public Double getSessionSamplingRate() {
    return sessionSamplingRate;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof SessionConfigs)) {
      return false;
    }
    SessionConfigs sessionConfigs = (SessionConfigs) obj;
    // Intrinsics.areEqual is null-safe: two nulls are equal, but a null and a value are not.
    if (!Intrinsics.areEqual(this.sessionEnabled, sessionConfigs.sessionEnabled)) {
      return false;
    }
    if (!Intrinsics.areEqual((Object) this.sessionSamplingRate, (Object) sessionConfigs.sessionSamplingRate)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.sessionRestartTimeout, sessionConfigs.sessionRestartTimeout)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.cacheDuration, sessionConfigs.cacheDuration)) {
      return false;
    }
    if (!Intrinsics.areEqual(this.cacheUpdatedTime, sessionConfigs.cacheUpdatedTime)) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    Boolean bool = this.sessionEnabled;
    int hashCode = 0;
    // Each field's hash is added and the running total multiplied by 31, with nulls counting as 0.
    // With only sessionEnabled set to true, the hash is 1231*31*31*31*31 = 1,136,854,351; with
    // every field null it is 0.
    int result = (bool == null ? 0 : bool.hashCode()) * 31;
    Double d = this.sessionSamplingRate;
    if (d == null) {
      d = 0.0;
    }
    result = (result + d.hashCode()) * 31;
    Integer num = this.sessionRestartTimeout;
    if (num == null) {
      num = 0;
    }
    result = (result + num.hashCode()) * 31;
    Integer num2 = this.cacheDuration;
    if (num2 == null) {
      num2 = 0;
    }
    result = (result + num2.hashCode()) * 31;
    Long l = this.cacheUpdatedTime;
    if (l != null) {
      hashCode = l.hashCode();
    }
    return result + hashCode;
  }

  public String toString() {
    return "SessionConfigs(sessionEnabled=" + this.sessionEnabled + ", sessionSamplingRate=" + this.sessionSamplingRate + ", sessionRestartTimeout=" + this.sessionRestartTimeout + ", cacheDuration=" + this.cacheDuration + ", cacheUpdatedTime=" +
        this.cacheUpdatedTime + ')';
  }
}
