// require("js-yaml") answers with the js-yaml library the page was given.
window.__jalmetra.modules["js-yaml"] = window.jsyaml;
