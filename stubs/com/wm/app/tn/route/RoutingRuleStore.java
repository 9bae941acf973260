// Stand-in for the document manager's processing rule list, in memory, in rule order.
package com.wm.app.tn.route;

import java.util.ArrayList;
import java.util.List;

public class RoutingRuleStore
{
  private static final List<RoutingRule> rules = new ArrayList<RoutingRule>();

  /** The rules in order. */
  public static synchronized List<RoutingRule> getRules()
  {
    return new ArrayList<RoutingRule>(rules);
  }

  /** Replaces the rule of the same id, or adds it, at the place its index gives. */
  public static synchronized void save(RoutingRule rule)
  {
    rules.removeIf(r -> r.getID().equals(rule.getID()));
    rules.add(Math.max(0, Math.min(rule.getIndex() - 1, rules.size())), rule);
    for (int i = 0; i < rules.size(); i++) {
      rules.get(i).setIndex(i + 1);
    }
  }
}
