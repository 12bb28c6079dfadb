/*
 * Abstract base exposing a public, mutable Painter and Controller field.
 */
package app.settings;

import app.control.Controller;
import app.render.Painter;

public abstract class AbstractHolder {

    public Painter renderer;
    public Controller controller;
}
