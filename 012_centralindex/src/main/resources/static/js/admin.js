// Admin pages: forms of class "rest" are sent in the background; on success the configuration is
// refreshed and the page reloaded. Buttons with data-popup load an add or edit form. The session's CSRF token, which
// the forms of these pages carry, goes with the requests that have no form of their own.
var csrfHeaders = {'X-CSRF-TOKEN': document.querySelector('input[name="_csrf"]').value};
document.addEventListener('submit', function (e) {
	var form = e.target;
	if (!form.classList.contains('rest')) {
		return;
	}
	e.preventDefault();
	fetch(form.action, {method: 'POST', body: new FormData(form)})
		.then(function (response) { return response.text(); })
		.then(function (result) {
			if (result !== 'success') {
				throw new Error(result);
			}
			return fetch('../refresh-config', {method: 'POST', headers: csrfHeaders});
		})
		.then(function () { location.reload(); })
		.catch(function (error) { alert(error.message); });
});
document.addEventListener('click', function (e) {
	var button = e.target.closest('[data-popup]');
	if (!button) {
		return;
	}
	fetch(button.dataset.popup, {method: 'POST', headers: csrfHeaders, body: new URLSearchParams(button.dataset.params || '')})
		.then(function (response) { return response.text(); })
		.then(function (html) { document.getElementById('popup').innerHTML = html; });
});
