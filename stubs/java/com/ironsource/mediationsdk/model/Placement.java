// Stand-in for the IronSource SDK's Placement: the placement a reward or click is reported for; the project reads nothing from it.
package com.ironsource.mediationsdk.model;

public class Placement {
}
