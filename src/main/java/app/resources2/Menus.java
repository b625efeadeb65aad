package app.resources2;

// Resource ids by the names the code reads.
public abstract class Menus {
  /**
   * Not a constant expression, so it cannot be used as a switch case label.
   */
  public static int main_menu = R.menu.main_menu;
}
