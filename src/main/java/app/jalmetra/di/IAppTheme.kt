package app.jalmetra.di

/** The app's look, which the main view model gets from the graph; nothing in the tree reads it yet. */
interface IAppTheme
