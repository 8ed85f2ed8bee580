#!/usr/bin/env python3
# Builds the Bible data in src/main/res/raw from Debian's public-domain SWORD modules, read with
# diatheke (apt-get install diatheke sword-text-kjv sword-text-web sword-text-sparv).
# ajax11 = main database; each version = one SQLite file (table Verses) cut into six parts.
import html, os, re, sqlite3, subprocess, tempfile

OSIS = ("Gen Exod Lev Num Deut Josh Judg Ruth 1Sam 2Sam 1Kgs 2Kgs 1Chr 2Chr Ezra Neh Esth Job Ps Prov "
        "Eccl Song Isa Jer Lam Ezek Dan Hos Joel Amos Obad Jonah Mic Nah Hab Zeph Hag Zech Mal Matt Mark "
        "Luke John Acts Rom 1Cor 2Cor Gal Eph Phil Col 1Thess 2Thess 1Tim 2Tim Titus Phlm Heb Jas 1Pet "
        "2Pet 1John 2John 3John Jude Rev").split()
NAMES = ("Genesis,Exodus,Leviticus,Numbers,Deuteronomy,Joshua,Judges,Ruth,1 Samuel,2 Samuel,1 Kings,"
         "2 Kings,1 Chronicles,2 Chronicles,Ezra,Nehemiah,Esther,Job,Psalms,Proverbs,Ecclesiastes,"
         "Song of Solomon,Isaiah,Jeremiah,Lamentations,Ezekiel,Daniel,Hosea,Joel,Amos,Obadiah,Jonah,Micah,"
         "Nahum,Habakkuk,Zephaniah,Haggai,Zechariah,Malachi,Matthew,Mark,Luke,John,Acts,Romans,"
         "1 Corinthians,2 Corinthians,Galatians,Ephesians,Philippians,Colossians,1 Thessalonians,"
         "2 Thessalonians,1 Timothy,2 Timothy,Titus,Philemon,Hebrews,James,1 Peter,2 Peter,1 John,2 John,"
         "3 John,Jude,Revelation").split(",")
# ShortCode (the app's slot), module, title, description, raw parts in SetUp's order
VERSIONS = [
    ("NIV", "engWEB2015eb", "World English Bible",
     "The World English Bible (WEB), a modern English translation in the public domain.",
     "dfn45y ebcytg3 kiklop3 loki7x oxc5rtc xcy43g"),
    ("KJV", "engKJV2006eb", "King James Version",
     "The King James (Authorized) Version, 1769 standard text, in the public domain.",
     "axc431n cdnb65r fas5r4 gh7uyt2 i6hyut7 j5yt658"),
    ("RSV", "spaRV1909eb", "Reina-Valera 1909",
     "La Santa Biblia, Reina-Valera 1909: the Spanish Reina-Valera translation of 1909, in the public domain.",
     "zb654er yr2wsa washa5 po9y6t ikilom8 hy765r"),
]
RAW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw")


def untag(s):
    return html.unescape(re.sub(r"<[^>]+>", "", s))


def clean(s, notes):
    def note(m):
        notes.append(re.sub(r"\s+", " ", untag(m.group(1))).strip())
        return "\0"
    s = untag(re.sub(r"<note[^>]*>(.*?)</note>", note, s)).replace("\u00b6", " ").strip()
    s = re.split(r" {8,}", s)[0]  # diatheke runs on past a book's end into back matter (WEB glossary)
    s = re.sub(r"\0(?=[\w\u201c\u2018(])", " ", s).replace("\0", "")  # a note stood between two words
    return re.sub(r"\s+", " ", s).strip()


def verses(module, book):
    out = subprocess.run(["diatheke", "-b", module, "-f", "osis", "-o", "f", "-k", OSIS[book - 1]],
                         capture_output=True, text=True, check=True).stdout
    name = re.escape(out.split(" 1:1: ", 1)[0])
    for line in out.splitlines():  # diatheke may print a psalm's title before each verse: dropped
        m = re.match(r"(?:.*?\s)?" + name + r" (\d+):(\d+): (.*)", line)
        if m:
            notes = []
            text = clean(m.group(3), notes)
            if text:
                yield int(m.group(1)), int(m.group(2)), text, [n for n in notes if n]


def build(path, script):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(script)
    return db


os.makedirs(RAW, exist_ok=True)
tmp = tempfile.mkdtemp()
main = build(os.path.join(RAW, "ajax11"), """
    CREATE TABLE Testaments (id INTEGER PRIMARY KEY, Testament VARCHAR(15));
    CREATE TABLE Books (id INTEGER PRIMARY KEY, Book VARCHAR(50), TestamentID INTEGER, chapters INTEGER);
    CREATE TABLE BibleVersions (id INTEGER PRIMARY KEY, ShortCode VARCHAR(10), title VARCHAR(50),
        description TEXT, state INTEGER);
    CREATE TABLE footnotes (fnotes TEXT, bookid INTEGER, chapid INTEGER, version VARCHAR(10));
    INSERT INTO Testaments VALUES (1, 'Old Testament'), (2, 'New Testament');""")
chapters = [0] * 67
texts = {code: {book: {(c, v): (t, n) for c, v, t, n in verses(module, book)} for book in range(1, 67)}
         for code, module, *_ in VERSIONS}
last = {}  # (book, chapter) -> the highest verse number that any version has
for bytext in texts.values():
    for book, vs in bytext.items():
        for c, v in vs:
            last[book, c] = max(last.get((book, c), 0), v)
            chapters[book] = max(chapters[book], c)
for vid, (code, module, title, desc, parts) in enumerate(VERSIONS, 1):
    main.execute("INSERT INTO BibleVersions VALUES (?, ?, ?, ?, 0)", (vid, code, title, desc))
    path = os.path.join(tmp, code + ".db")
    db = build(path, "CREATE TABLE Verses (id INTEGER PRIMARY KEY, BookID INTEGER, Chapter INTEGER, "
                     "Verse INTEGER, verseText TEXT)")
    for book in range(1, 67):
        notes = {}
        for c in range(1, chapters[book] + 1):
            # every verse number in every version, with the same id; empty where a text lacks it
            for v in range(1, last.get((book, c), 0) + 1):
                text, vnotes = texts[code][book].get((c, v), ("", []))
                db.execute("INSERT INTO Verses VALUES (?, ?, ?, ?, ?)", (book * 1000000 + c * 1000 + v, book, c, v, text))
                notes.setdefault(c, []).extend(vnotes)
        for c, ns in notes.items():
            if ns:
                main.execute("INSERT INTO footnotes VALUES (?, ?, ?, ?)",
                             ("<br>".join(html.escape(n, False) for n in ns), book, c, code))
    db.commit()
    db.execute("VACUUM")
    db.close()
    data = open(path, "rb").read()
    size = -(-len(data) // 6)
    for i, part in enumerate(parts.split()):
        with open(os.path.join(RAW, part), "wb") as f:
            f.write(data[i * size:(i + 1) * size])
    os.remove(path)
for book in range(1, 67):
    main.execute("INSERT INTO Books VALUES (?, ?, ?, ?)", (book, NAMES[book - 1], 1 if book <= 39 else 2, chapters[book]))
main.commit()
main.execute("VACUUM")
main.close()
os.rmdir(tmp)
