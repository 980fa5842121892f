package adsupport;

/**
 * The mediator's ad state holder; the mediator keeps no state in it.
 */
public class AdStateHolder {
}
