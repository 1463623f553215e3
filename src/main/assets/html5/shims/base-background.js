// A black page behind the game, not the WebView's white.
document.documentElement.style.background = "#000";
