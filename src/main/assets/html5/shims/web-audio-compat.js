// Pages that look for the prefixed audio context find the standard one.
if (!window.webkitAudioContext && window.AudioContext) window.webkitAudioContext = window.AudioContext;
