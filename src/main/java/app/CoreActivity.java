package app;

/** The base activity under the name transitcheck's activities.BaseActivity extends. */
public abstract class CoreActivity extends app.core.BaseActivity {}
