#!/usr/bin/env python3
# Stand-in model weights: writes small, deterministic whisper.cpp model files (ggml-<id>.bin) for
# tiny, base, small and medium. No registry serves whisper models; these load in whisper.cpp and
# turn audio into (meaningless) text. Usage: make_models.py OUTPUT_DIR
import random
import struct
import sys
from pathlib import Path

VOCAB, AUDIO_CTX, STATE, HEADS, TEXT_CTX, MELS = 51865, 1500, 8, 2, 64, 80
SYLLABLES = [c + v for c in "bdgkhlmnprstwy" for v in "aeiou"]


def words():
    # 50257 strings as in whisper's multilingual vocabulary, printable ASCII (with " ") first.
    yield from (chr(c) for c in range(32, 127))
    for i in range(95, 50257):
        word = ""
        while i:
            i, digit = divmod(i, len(SYLLABLES))
            word += SYLLABLES[digit]
        yield (" " if len(word) % 4 else "") + word


def tensors():
    def block(prefix, cross):
        parts = ["attn"] + (["cross_attn"] if cross else [])
        for part in parts:
            yield f"{prefix}.{part}_ln.weight", [STATE], 0
            yield f"{prefix}.{part}_ln.bias", [STATE], 0
            for name in ("query", "key", "value", "out"):
                yield f"{prefix}.{part}.{name}.weight", [STATE, STATE], 1
                if name != "key":
                    yield f"{prefix}.{part}.{name}.bias", [STATE], 0
        yield f"{prefix}.mlp_ln.weight", [STATE], 0
        yield f"{prefix}.mlp_ln.bias", [STATE], 0
        yield f"{prefix}.mlp.0.weight", [STATE, 4 * STATE], 1
        yield f"{prefix}.mlp.0.bias", [4 * STATE], 0
        yield f"{prefix}.mlp.2.weight", [4 * STATE, STATE], 1
        yield f"{prefix}.mlp.2.bias", [STATE], 0

    yield "encoder.positional_embedding", [STATE, AUDIO_CTX], 0
    yield "encoder.conv1.weight", [3, MELS, STATE], 1
    yield "encoder.conv1.bias", [1, STATE], 0
    yield "encoder.conv2.weight", [3, STATE, STATE], 1
    yield "encoder.conv2.bias", [1, STATE], 0
    yield "encoder.ln_post.weight", [STATE], 0
    yield "encoder.ln_post.bias", [STATE], 0
    yield from block("encoder.blocks.0", False)
    yield "decoder.positional_embedding", [STATE, TEXT_CTX], 0
    yield "decoder.token_embedding.weight", [STATE, VOCAB], 1
    yield "decoder.ln.weight", [STATE], 0
    yield "decoder.ln.bias", [STATE], 0
    yield from block("decoder.blocks.0", True)


def model(seed):
    rng = random.Random(seed)
    values = lambda count: [rng.uniform(-1, 1) for _ in range(count)]
    data = bytearray(struct.pack("<I", 0x67676D6C))
    # n_vocab, audio ctx/state/heads/layers, text ctx/state/heads/layers, n_mels, ftype 1 (f16)
    data += struct.pack("<11i", VOCAB, AUDIO_CTX, STATE, HEADS, 1, TEXT_CTX, STATE, HEADS, 1, MELS, 1)
    data += struct.pack("<2i", MELS, 201) + struct.pack(f"<{MELS * 201}f", *(abs(v) for v in values(MELS * 201)))
    vocabulary = [word.encode() for word in words()]
    data += struct.pack("<i", len(vocabulary))
    for word in vocabulary:
        data += struct.pack("<I", len(word)) + word
    for name, shape, half in tensors():
        count = 1
        for size in shape:
            count *= size
        data += struct.pack(f"<3i{len(shape)}i", len(shape), len(name), half, *shape) + name.encode()
        data += struct.pack(f"<{count}{'e' if half else 'f'}", *values(count))
    return bytes(data)


if __name__ == "__main__":
    output = Path(sys.argv[1])
    output.mkdir(parents=True, exist_ok=True)
    for id in ("tiny", "base", "small", "medium"):
        (output / f"ggml-{id}.bin").write_bytes(model(id))
