// Stands in for Glide's Transition: the animation from placeholder to loaded resource; this
// stand-in hands every resource over without one.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
