<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>PIN</title></head>
<body>
<form onsubmit="login(); return false;">
<input id="pin" type="password" autofocus> <button>OK</button>
</form>
<p id="msg"></p>
<script>
function login() {
	var r = new XMLHttpRequest();
	r.open("GET", "/x/auth?" + encodeURIComponent(document.getElementById("pin").value));
	r.onload = function() {
		if (r.responseText.indexOf("Authorized") == 0) {
			location.href = location.pathname.replace(/\/pin\.[^\/]*$/, "").replace(/\/$/, "") + ".login";
		} else {
			document.getElementById("msg").textContent = r.responseText;
		}
	};
	r.send();
}
</script>
</body>
</html>
