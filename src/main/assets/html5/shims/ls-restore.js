// Puts back the saves the host hands in for the game's local storage, where the page has none of its own.
(function () {
  try {
    var xhr = new XMLHttpRequest();
    xhr.open("GET", "/__saves/localStorage.json", false);
    xhr.send();
    if (xhr.status !== 200) return;
    var saved = JSON.parse(xhr.responseText);
    Object.keys(saved).forEach(function (k) { if (localStorage.getItem(k) === null) localStorage.setItem(k, saved[k]); });
  } catch (e) { console.warn("ls-restore: " + e); }
})();
