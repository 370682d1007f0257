"""Cihaz ici veritabani (arsiv.db). Fonksiyonlar koprulerin metnini (JSON ya da kimlik) alir, JSON dondurur."""
import json
import os
import sqlite3
from datetime import date

# flask_server.baslat buraya MainActivity'nin kopyaladigi dosyayi yazar.
DB_YOLU = os.path.join(os.environ.get("HOME", "."), "arsiv.db")

TABLOLAR = """
CREATE TABLE IF NOT EXISTS musteri (
    id INTEGER PRIMARY KEY, ad TEXT NOT NULL, vergi_no TEXT, adres TEXT);
CREATE TABLE IF NOT EXISTS urun (
    id INTEGER PRIMARY KEY, ad TEXT NOT NULL, birim_fiyat REAL, kdv_orani REAL);
CREATE TABLE IF NOT EXISTS fatura (
    id INTEGER PRIMARY KEY, musteri_id INTEGER NOT NULL REFERENCES musteri(id),
    tarih TEXT NOT NULL, durum TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS fatura_satir (
    id INTEGER PRIMARY KEY, fatura_id INTEGER NOT NULL REFERENCES fatura(id),
    urun_id INTEGER REFERENCES urun(id), miktar REAL NOT NULL,
    birim_fiyat REAL NOT NULL, kdv_orani REAL NOT NULL);
"""

FATURA_ALANLARI = ("id", "musteri_id", "tarih", "durum")


def _baglan():
    db = sqlite3.connect(DB_YOLU)
    db.row_factory = sqlite3.Row
    return db


def _json(veri):
    return json.dumps(veri, ensure_ascii=False)


def _hata(mesaj):
    return _json({"ok": False, "hata": mesaj})


def _kaydet(db, tablo, alanlar, veri):
    """Kimligi olan kaydi gunceller, olmayani ekler; kaydin kimligini dondurur."""
    degerler = [veri.get(a) for a in alanlar]
    if veri.get("id"):
        atama = ", ".join(a + " = ?" for a in alanlar)
        db.execute(f"UPDATE {tablo} SET {atama} WHERE id = ?", degerler + [veri["id"]])
        return veri["id"]
    yerler = ", ".join("?" * len(alanlar))
    return db.execute(f"INSERT INTO {tablo} ({', '.join(alanlar)}) VALUES ({yerler})", degerler).lastrowid


def _fatura(db, fatura_id):
    """Fatura; musterisi, satirlari ve satirlardan hesaplanan toplamlariyla. Yoksa None."""
    f = db.execute("SELECT * FROM fatura WHERE id = ?", (fatura_id,)).fetchone()
    if f is None:
        return None
    fatura = dict(f)
    musteri = db.execute("SELECT * FROM musteri WHERE id = ?", (f["musteri_id"],)).fetchone()
    fatura["musteri"] = dict(musteri) if musteri else None
    fatura["satirlar"] = [dict(s) for s in db.execute(
        "SELECT s.*, u.ad AS urun_ad FROM fatura_satir s LEFT JOIN urun u ON u.id = s.urun_id"
        " WHERE s.fatura_id = ? ORDER BY s.id", (fatura_id,))]
    net = sum(s["miktar"] * s["birim_fiyat"] for s in fatura["satirlar"])
    kdv = sum(s["miktar"] * s["birim_fiyat"] * s["kdv_orani"] / 100 for s in fatura["satirlar"])
    fatura.update(ara_toplam=round(net, 2), kdv_toplam=round(kdv, 2), genel_toplam=round(net + kdv, 2))
    return fatura


def tablolari_olustur():
    with _baglan() as db:
        db.executescript(TABLOLAR)
    return _json({"ok": True})


def _adli_kaydet(tablo, alanlar, veri_json, hata):
    veri = json.loads(veri_json)
    if not str(veri.get("ad") or "").strip():
        return _hata(hata)
    with _baglan() as db:
        return _json({"ok": True, "id": _kaydet(db, tablo, alanlar, veri)})


def musteri_kaydet(veri_json):
    return _adli_kaydet("musteri", ("ad", "vergi_no", "adres"), veri_json, "Müşteri adı boş olamaz")


def musteri_listele():
    with _baglan() as db:
        return _json([dict(m) for m in db.execute("SELECT * FROM musteri ORDER BY id")])


def musteri_detay(musteri_id):
    with _baglan() as db:
        m = db.execute("SELECT * FROM musteri WHERE id = ?", (int(musteri_id),)).fetchone()
    return _json(dict(m)) if m else _hata("Müşteri bulunamadı")


def urun_kaydet(veri_json):
    return _adli_kaydet("urun", ("ad", "birim_fiyat", "kdv_orani"), veri_json, "Ürün adı boş olamaz")


def urun_listele():
    with _baglan() as db:
        return _json([dict(u) for u in db.execute("SELECT * FROM urun ORDER BY id")])


def fatura_kaydet(veri_json):
    veri = json.loads(veri_json)
    satirlar = veri.get("satirlar") or []
    if not veri.get("musteri_id") or not satirlar:
        return _hata("Fatura için müşteri ve en az bir satır gerekli")
    veri.setdefault("tarih", date.today().isoformat())
    veri.setdefault("durum", "taslak")
    with _baglan() as db:
        fatura_id = _kaydet(db, "fatura", FATURA_ALANLARI[1:], veri)
        db.execute("DELETE FROM fatura_satir WHERE fatura_id = ?", (fatura_id,))
        for s in satirlar:
            db.execute("INSERT INTO fatura_satir (fatura_id, urun_id, miktar, birim_fiyat, kdv_orani)"
                       " VALUES (?, ?, ?, ?, ?)",
                       (fatura_id, s.get("urun_id"), s.get("miktar"), s.get("birim_fiyat"), s.get("kdv_orani")))
    return _json({"ok": True, "id": fatura_id})


def fatura_listele(filtre_json="{}"):
    """Filtrenin verdigi alanlara (durum, musteri_id, tarih, id) uyan faturalar."""
    filtre = {k: v for k, v in json.loads(filtre_json).items() if k in FATURA_ALANLARI}
    kosul = " AND ".join(f"f.{k} = ?" for k in filtre) or "1"
    with _baglan() as db:
        return _json([dict(f) for f in db.execute(
            "SELECT f.*, m.ad AS musteri_ad FROM fatura f LEFT JOIN musteri m ON m.id = f.musteri_id"
            f" WHERE {kosul} ORDER BY f.id", list(filtre.values()))])


def fatura_detay(fatura_id):
    with _baglan() as db:
        fatura = _fatura(db, int(fatura_id))
    return _json(fatura) if fatura else _hata("Fatura bulunamadı")


def fatura_sil(fatura_id):
    with _baglan() as db:
        db.execute("DELETE FROM fatura_satir WHERE fatura_id = ?", (int(fatura_id),))
        silinen = db.execute("DELETE FROM fatura WHERE id = ?", (int(fatura_id),)).rowcount
    return _json({"ok": True}) if silinen else _hata("Fatura bulunamadı")
