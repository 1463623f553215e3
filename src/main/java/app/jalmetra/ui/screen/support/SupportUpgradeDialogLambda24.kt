package app.jalmetra.ui.screen.support
