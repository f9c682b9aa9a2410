'use strict';
/*
 * Bryq backend stand-in, for tests and local runs only.
 *
 * One small process that replaces both of the app's servers:
 *  - the REST API (accounts by phone and SMS code, profile, blocking, member lookup, message
 *    create with fan-out, screenshot warnings, photo files and the web page of a message);
 *  - the Firebase realtime database (npm firebase-server), into which the API writes the
 *    inboxes, messages and crew/recent phone lists that the app reads.
 * Everything is kept in memory; a restart starts from nothing (and with a new token secret).
 * Ports come from src/main/res/raw/settings.json; it listens on 127.0.0.1 only, prints READY
 * when both parts listen, and exits on SIGTERM/SIGINT or when its stdin closes.
 * The SMS gateway is a stand-in too: texts go to an outbox (GET /sms/outbox) and to stdout.
 */
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');
const FirebaseServer = require('firebase-server');

const settings = JSON.parse(fs.readFileSync(path.join(__dirname, '../../src/main/res/raw/settings.json'), 'utf8'));
const API_BASE = settings.api_url.replace(/\/+$/, '');
const API_PORT = Number(new URL(settings.api_url).port);
const WEB_PATH = new URL(settings.web_url).pathname.replace(/\/+$/, '');
const FB_PORT = Number(new URL(settings.firebase_url).port);
const HOST = '127.0.0.1';

const CREW_PHONE = '12125550100';
const CREW_NAME = 'Bryq crew';
const WELCOME_START = 'Welcome to Bryq![] Tap and hold{ this} a message to play it.';
const WELCOME_END = 'Welcome to Bryq! Tap and hold a message to play it.';
const RECENT_MAX = 25;

// ---------------------------------------------------------------------------------------------
// Small helpers

const sha256 = (s) => crypto.createHash('sha256').update(s, 'utf8').digest('hex');
const randomHex = (bytes) => crypto.randomBytes(bytes).toString('hex');
const digits = (s) => String(s == null ? '' : s).replace(/\D/g, '');
const b64url = (buf) => Buffer.from(buf).toString('base64').replace(/=+$/, '').replace(/\+/g, '-').replace(/\//g, '_');
const escapeHtml = (s) => String(s == null ? '' : s).replace(/[&<>"']/g,
  (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));

// The same rule as the app's StringUtil.generateUID2: SHA-256 of the sorted phones joined by ';'.
const groupIdFor = (phones) => sha256(phones.slice().sort().join(';'));

// Normalized phone: country code + national number, digits only (E.164 without '+'). A leading
// trunk '0' of the national number is dropped, as the app's phone library does (not for Italy).
function normalizedPhone(countryCode, phone) {
  const cc = digits(countryCode);
  let national = digits(phone);
  if (cc !== '39') national = national.replace(/^0+/, '');
  return cc + national;
}

// HS256 JWT signed with the realtime database's secret, in the shape firebase-server checks:
// it needs iat (or nbf) and honours exp; 'd' becomes the client's auth data.
function firebaseToken(uid) {
  const iat = Math.floor(Date.now() / 1000);
  const header = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const payload = b64url(JSON.stringify({ v: 0, iat, exp: iat + 30 * 86400, d: { uid } }));
  const sig = b64url(crypto.createHmac('sha256', AUTH_SECRET).update(header + '.' + payload).digest());
  return header + '.' + payload + '.' + sig;
}

const toList = (v) => (Array.isArray(v) ? v : (v && typeof v === 'object' ? Object.values(v) : []))
  .filter((x) => x != null);

// ---------------------------------------------------------------------------------------------
// Realtime database

const AUTH_SECRET = randomHex(32);
const fb = new FirebaseServer({ port: FB_PORT, address: HOST }, HOST + ':' + FB_PORT);
fb.setAuthSecret(AUTH_SECRET);
const root = fb.baseRef;

// The in-process reference is an offline client that holds the whole tree, so a read answers at
// once, inside once(); reading synchronously keeps read-modify-write steps free of races.
// Writes are applied locally at once and pushed to listening clients (their promises never settle
// offline, so nothing waits on them).
function rtGet(p) {
  let done = false;
  let value = null;
  root.child(p).once('value', (snap) => { done = true; value = snap.val(); });
  if (!done) throw new Error('realtime read did not answer at once: ' + p);
  return value;
}
function rtSet(p, v) { root.child(p).set(v).catch(() => {}); }
function rtUpdate(p, v) { root.child(p).update(v).catch(() => {}); }
const newFirebaseId = () => root.child('messages').push().key;

// ---------------------------------------------------------------------------------------------
// In-memory state

const users = new Map();        // normalized phone -> user record
const byToken = new Map();      // authentication_token -> user record
const checkTokens = new Map();  // check_token -> { phone, code, tries }
const currentCheck = new Map(); // phone -> the one check_token that is valid for it
const outbox = [];              // texts "sent" through the SMS gateway stand-in
const files = new Map();        // file name under /photos/ -> { data, type }
const messages = new Map();     // message pubid -> stored message, for the web page
const groups = new Map();       // group_id -> sorted phones
const sentTo = new Map();       // phone -> Set of phones it has sent messages to

function createUser(phone, countryCode, name) {
  const u = {
    pubid: randomHex(12), phone, country_code: countryCode, name: name || '',
    authentication_token: randomHex(24), firebase_token: null, new_user: !name, status: 'active',
    first_name: null, last_name: null, photo: null, photo_circle: null, photo_640: null,
    blocked: [],
  };
  users.set(phone, u);
  byToken.set(u.authentication_token, u);
  return u;
}

function userJson(u, withTokens) {
  const j = {
    pubid: u.pubid, bryq_username: u.name, phone_formatted: u.phone, country_code: u.country_code,
    is_member: true, new_user: u.new_user, first_name: u.first_name, last_name: u.last_name,
    profile_photo_url: u.photo, profile_photo_circle_url: u.photo_circle,
    profile_photo_640_url: u.photo_640, status: u.status,
  };
  if (withTokens) {
    j.authentication_token = u.authentication_token;
    j.firebase_token = u.firebase_token;
  }
  return j;
}

const phoneJson = (phone) => (users.has(phone) ? userJson(users.get(phone), false)
  : { phone_formatted: phone, is_member: false });

function sendSms(to, text) {
  const entry = { to, text, at: new Date().toISOString() };
  outbox.push(entry);
  process.stdout.write('SMS to ' + to + ': ' + text + '\n');
}

function storeFile(data, type, names) {
  const id = randomHex(10);
  const urls = names.map((suffix) => {
    const name = id + suffix + '.jpg';
    files.set(name, { data, type: type || 'image/jpeg' });
    return API_BASE + '/photos/' + name;
  });
  return urls;
}

function addUnique(listPath, phone, front, max) {
  let list = toList(rtGet(listPath)).filter((p) => !front || p !== phone);
  if (!front && list.includes(phone)) return;
  list = front ? [phone].concat(list) : list.concat([phone]);
  if (max) list = list.slice(0, max);
  rtSet(listPath, list);
}

// Writes one message into the realtime paths of every member of `phones` (sorted), except
// recipients who blocked the sender and members left out by `only`. With `read` (screenshot
// warnings) it arrives already played and adds nothing to the unread count. Returns the ids.
function deliver(sender, phones, fields, opts) {
  opts = opts || {};
  const groupId = groupIdFor(phones);
  groups.set(groupId, phones);
  const firebaseId = newFirebaseId();
  const pubid = randomHex(12);
  const createdAt = new Date().toISOString(); // yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC
  messages.set(pubid, Object.assign({ group_id: groupId, sender_phone: sender.phone, created_at: createdAt }, fields));
  for (const phone of phones) {
    const p = users.get(phone);
    if (!p || (opts.only && !opts.only.includes(phone))) continue;
    const isSender = p === sender;
    if (!isSender && p.blocked.includes(sender.phone)) continue;
    const msg = Object.assign({
      group_id: groupId, text: fields.text, end_state: fields.end_state, created_at: createdAt,
      played: isSender || !!opts.read, sender_phone: sender.phone, sender_id: sender.pubid, message_pubid: pubid,
    }, opts.extra || {});
    for (const k of ['image_url', 'photo_url_full_mobile', 'photo_url_thumb']) {
      if (fields[k]) msg[k] = fields[k];
    }
    rtSet('messages/' + p.pubid + '/' + groupId + '/' + firebaseId, msg);
    const groupPath = 'inboxes/' + p.pubid + '/groups/' + groupId;
    const count = Number(rtGet(groupPath + '/unread_count')) || 0;
    rtUpdate(groupPath, { group_phones: phones, unread_count: isSender || opts.read ? count : count + 1 });
  }
  return { firebase_id: firebaseId, pubid, group_id: groupId };
}

// Recent phones: whom the sender messaged, newest first. Crew: phones a member has messages
// going both ways with.
function trackContacts(sender, recipients) {
  if (!sentTo.has(sender.phone)) sentTo.set(sender.phone, new Set());
  for (const r of recipients) {
    if (r === sender.phone) continue;
    sentTo.get(sender.phone).add(r);
    addUnique('recent_phones/' + sender.pubid, r, true, RECENT_MAX);
    const other = users.get(r);
    if (other && !other.blocked.includes(sender.phone) && sentTo.has(r) && sentTo.get(r).has(sender.phone)) {
      addUnique('my_crew_phones/' + sender.pubid, r, false);
      addUnique('my_crew_phones/' + other.pubid, sender.phone, false);
    }
  }
}

// ---------------------------------------------------------------------------------------------
// Request parsing

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > 32 * 1024 * 1024) { reject(new Error('body too large')); req.destroy(); return; }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

// Returns { fields: name -> [values], files: name -> { filename, type, data } }.
function parseMultipart(body, boundary) {
  const out = { fields: {}, files: {} };
  const delim = Buffer.from('--' + boundary);
  let pos = body.indexOf(delim);
  while (pos !== -1) {
    let start = pos + delim.length;
    if (body.slice(start, start + 2).toString() === '--') break;
    if (body.slice(start, start + 2).toString() === '\r\n') start += 2;
    const next = body.indexOf(delim, start);
    if (next === -1) break;
    let end = next;
    if (body.slice(end - 2, end).toString() === '\r\n') end -= 2;
    const headEnd = body.indexOf('\r\n\r\n', start);
    if (headEnd !== -1 && headEnd < end) {
      const head = body.slice(start, headEnd).toString('utf8');
      const data = body.slice(headEnd + 4, end);
      const name = (/name="([^"]*)"/i.exec(head) || [])[1];
      const filename = (/filename="([^"]*)"/i.exec(head) || [])[1];
      const type = (/content-type:\s*([^\r\n;]+)/i.exec(head) || [])[1];
      if (name != null && filename != null) out.files[name] = { filename, type, data };
      else if (name != null) (out.fields[name] = out.fields[name] || []).push(data.toString('utf8'));
    }
    pos = next;
  }
  return out;
}

async function parseRequest(req, url) {
  const form = { fields: {}, files: {} };
  for (const [k, v] of url.searchParams) (form.fields[k] = form.fields[k] || []).push(v);
  if (req.method !== 'POST') return form;
  const body = await readBody(req);
  const type = req.headers['content-type'] || '';
  const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(type);
  if (/multipart\/form-data/i.test(type) && m) {
    const mp = parseMultipart(body, m[1] || m[2].trim());
    Object.assign(form.files, mp.files);
    for (const k of Object.keys(mp.fields)) form.fields[k] = (form.fields[k] || []).concat(mp.fields[k]);
  } else {
    for (const [k, v] of new URLSearchParams(body.toString('utf8'))) (form.fields[k] = form.fields[k] || []).push(v);
  }
  return form;
}

const one = (form, name) => (form.fields[name] || [])[0];
const list = (form, name) => (form.fields[name + '[]'] || []).concat(form.fields[name] || []);

function signedInUser(req) {
  const token = req.headers['x-bryq-auth-token'];
  const signature = String(req.headers['x-bryq-auth-signature'] || '').toLowerCase();
  if (!token) return null;
  const u = byToken.get(token);
  return u && signature === sha256(token) ? u : null;
}

// ---------------------------------------------------------------------------------------------
// REST API

const ok = (data) => ({ response: { status: { code: 0, message: 'ok' }, data: data || {} } });
const fail = (message) => ({ response: { status: { code: 1, message }, data: {} } });
const SESSION_INVALID = { response: { status: { code: -1, message: 'session invalid' }, data: {} } };

const routes = {
  'POST /account/request_code': (form) => {
    const phone = normalizedPhone(one(form, 'country_code'), one(form, 'phone'));
    if (phone.length < 7 || !digits(one(form, 'country_code'))) return fail('invalid phone');
    const checkToken = randomHex(16);
    const code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
    const previous = currentCheck.get(phone);
    if (previous) checkTokens.delete(previous);
    checkTokens.set(checkToken, { phone, code, tries: 0 });
    currentCheck.set(phone, checkToken);
    sendSms('+' + phone, 'Your Bryq code is ' + code);
    return ok({ check_token: checkToken, new_user: !users.has(phone) });
  },

  'POST /account/confirm_code': (form) => {
    const countryCode = digits(one(form, 'country_code'));
    const phone = normalizedPhone(countryCode, one(form, 'phone'));
    const token = one(form, 'check_token');
    const check = checkTokens.get(token);
    if (!check || check.phone !== phone || currentCheck.get(phone) !== token) return fail('invalid code');
    if (String(one(form, 'code') || '').trim() !== check.code) {
      if (++check.tries >= 5) { checkTokens.delete(token); currentCheck.delete(phone); }
      return fail('invalid code');
    }
    checkTokens.delete(token);
    currentCheck.delete(phone);
    const isNew = !users.has(phone);
    const user = isNew ? createUser(phone, countryCode) : users.get(phone);
    user.firebase_token = firebaseToken(user.pubid);
    if (isNew) {
      const crew = users.get(CREW_PHONE);
      deliver(crew, [CREW_PHONE, phone].sort(), { text: WELCOME_START, end_state: WELCOME_END },
        { only: [phone], extra: { is_welcome_msg: true } });
    }
    return ok({ user: userJson(user, true), new_user: isNew });
  },

  'POST /users/me/update': (form, user) => {
    const name = one(form, 'user[bryq_username]');
    if (name != null) {
      user.name = name.trim();
      const words = user.name.split(/\s+/).filter(Boolean);
      user.first_name = words[0] || null;
      user.last_name = words.slice(1).join(' ') || null;
      user.new_user = !user.name;
    }
    return ok({ user: userJson(user, true) });
  },

  'POST /users/me/photo': (form, user) => {
    const photo = form.files.photo;
    if (!photo || !photo.data.length) return fail('no photo');
    [user.photo, user.photo_circle, user.photo_640] = storeFile(photo.data, photo.type, ['', '_circle', '_640']);
    return ok({ user: userJson(user, true) });
  },

  'POST /users/me/block': (form, user) => {
    const phone = digits(one(form, 'phone'));
    if (!phone) return fail('no phone');
    if (!user.blocked.includes(phone)) user.blocked.push(phone);
    return ok({ user: userJson(user, true) });
  },

  'POST /users/me/unblock': (form, user) => {
    const phone = digits(one(form, 'phone'));
    user.blocked = user.blocked.filter((p) => p !== phone);
    return ok({ user: userJson(user, true) });
  },

  'GET /users/me/blocked': (form, user) => ok({ users: user.blocked.map(phoneJson) }),

  'POST /users/me/find_friends_from_phones': (form) => {
    const phones = [...new Set(list(form, 'phones').map(digits).filter(Boolean))];
    return ok({ users: phones.map(phoneJson) });
  },

  'POST /messages/create': (form, user) => {
    const to = [...new Set(list(form, 'to_phones').map(digits).filter(Boolean))];
    if (to.length === 0) return fail('no recipients');
    const phones = [...new Set([user.phone].concat(to))].sort();
    const fields = { text: one(form, 'start_text') || '', end_state: one(form, 'end_text') || '' };
    const image = form.files.image;
    if (image && image.data.length) {
      [fields.image_url, fields.photo_url_full_mobile, fields.photo_url_thumb] =
        storeFile(image.data, image.type, ['', '_mobile', '_thumb']);
    }
    const ids = deliver(user, phones, fields);
    trackContacts(user, to);
    return ok({ message: ids });
  },

  'POST /threads/screenshot': (form, user) => {
    const groupId = one(form, 'group_id');
    const phones = groups.get(groupId);
    if (!phones || !phones.includes(user.phone)) return fail('unknown group');
    const others = phones.filter((p) => p !== user.phone);
    deliver(user, phones, { text: '', end_state: '' },
      { only: others, read: true, extra: { is_screenshot_warning: true, you_did_take_screenshot: false } });
    return ok({ user: userJson(user, true) });
  },
};

const PUBLIC = new Set(['POST /account/request_code', 'POST /account/confirm_code']);

function sendJson(res, status, obj) {
  const body = JSON.stringify(obj);
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function sendHtml(res, status, title, inner) {
  const body = '<!DOCTYPE html>\n<html><head><meta charset="utf-8">' +
    '<meta name="viewport" content="width=device-width, initial-scale=1">' +
    '<title>' + escapeHtml(title) + '</title>' +
    '<style>body{font-family:sans-serif;margin:2em auto;max-width:32em;padding:0 1em;color:#222}' +
    '.msg{font-size:1.4em;white-space:pre-wrap}img{max-width:100%}</style></head><body>' +
    inner + '</body></html>\n';
  res.writeHead(status, { 'Content-Type': 'text/html; charset=utf-8', 'Content-Length': Buffer.byteLength(body) });
  res.end(body);
}

function messagePage(res, pubid) {
  const m = messages.get(pubid);
  if (!m) return sendHtml(res, 404, 'Not found', '<h1>Message not found</h1><p>This message does not exist.</p>');
  const sender = users.get(m.sender_phone);
  const from = sender && sender.name ? sender.name : '+' + m.sender_phone;
  return sendHtml(res, 200, 'A Bryq message',
    '<h1>A Bryq message from ' + escapeHtml(from) + '</h1>' +
    '<p class="msg">' + escapeHtml(m.end_state) + '</p>' +
    (m.image_url ? '<p><img src="' + escapeHtml(m.image_url) + '" alt="image"></p>' : ''));
}

async function handle(req, res) {
  const url = new URL(req.url, API_BASE);
  const p = url.pathname.replace(/\/+$/, '') || '/';
  if (req.method === 'GET' && p === '/sms/outbox') {
    const to = url.searchParams.get('to');
    return sendJson(res, 200, to ? outbox.filter((e) => e.to === to) : outbox);
  }
  if (req.method === 'GET' && p.startsWith('/photos/')) {
    const f = files.get(p.slice('/photos/'.length));
    if (!f) return sendJson(res, 404, fail('not found'));
    res.writeHead(200, { 'Content-Type': f.type, 'Content-Length': f.data.length });
    return res.end(f.data);
  }
  if (req.method === 'GET' && p.startsWith(WEB_PATH + '/')) return messagePage(res, decodeURIComponent(p.slice(WEB_PATH.length + 1)));
  const key = req.method + ' ' + p;
  const route = routes[key];
  if (!route) return sendJson(res, 404, fail('not found'));
  const form = await parseRequest(req, url);
  let user = null;
  if (!PUBLIC.has(key)) {
    user = signedInUser(req);
    if (!user) return sendJson(res, 200, SESSION_INVALID);
  }
  return sendJson(res, 200, route(form, user));
}

// ---------------------------------------------------------------------------------------------
// Start and stop

createUser(CREW_PHONE, '1', CREW_NAME);

const api = http.createServer((req, res) => {
  handle(req, res).catch((e) => {
    process.stderr.write('error in ' + req.method + ' ' + req.url + ': ' + (e && e.stack || e) + '\n');
    if (!res.headersSent) sendJson(res, 500, fail('server error'));
  });
});

let stopping = false;
function stop() {
  if (stopping) return;
  stopping = true;
  api.close();
  fb.close().catch(() => {}).then(() => process.exit(0));
  setTimeout(() => process.exit(0), 1000).unref();
}
process.on('SIGTERM', stop);
process.on('SIGINT', stop);
// A parent that dies closes our stdin. STUB_IGNORE_STDIN=1 turns this off (for `node server.js &`).
if (process.env.STUB_IGNORE_STDIN !== '1') {
  process.stdin.on('end', stop);
  process.stdin.on('close', stop);
  process.stdin.on('error', stop);
  process.stdin.resume();
}

let listening = 0;
const ready = () => { if (++listening === 2) process.stdout.write('READY\n'); };
api.listen(API_PORT, HOST, ready);
fb.wss.on('listening', ready);
fb.wss.on('error', (e) => { process.stderr.write('realtime server: ' + e.message + '\n'); process.exit(1); });
api.on('error', (e) => { process.stderr.write('api server: ' + e.message + '\n'); process.exit(1); });
